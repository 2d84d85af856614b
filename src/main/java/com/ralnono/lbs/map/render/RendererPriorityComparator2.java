package com.ralnono.lbs.map.render;

import java.util.Comparator;

/**
 * Sort the renderers by descending priority. Renderers with the same priority compare as equal.
 */
public class RendererPriorityComparator2 implements Comparator<IRenderer> {

    /**
     * Compare the priority of 2 renderers
     *
     * @param aRenderLeft Left parameter
     * @param aRenderRight Right parameter
     *
     * @return Result of the comparison (1 if aLeft < aRight, 0 if equals, -1 if aLeft > aRight)
     */
    public int comparePriority(IRenderer aRenderLeft, IRenderer aRenderRight) {
        return (aRenderLeft.getPriority() == aRenderRight.getPriority()) ? 0 : ((aRenderLeft.getPriority() < aRenderRight.getPriority()) ? 1 : -1);
    }

    @Override
    public int compare(IRenderer left, IRenderer right) {
        return (comparePriority(left, right));
    }
}

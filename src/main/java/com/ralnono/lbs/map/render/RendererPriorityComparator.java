package com.ralnono.lbs.map.render;

import java.util.Comparator;

/**
 * This class compares IRenderer by their priority, lower priority values first.
 * 
 * @hide
 */
public class RendererPriorityComparator implements Comparator
{
    public int comparePriority(IRenderer object1, IRenderer object2)
    {
        if (object1.getPriority() == object2.getPriority())
        {
            return 0;
        }
        else if (object1.getPriority() < object2.getPriority())
        {
            //lower number comes first
            return -1;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return this.comparePriority((IRenderer) object1, (IRenderer) object2);
    }
}

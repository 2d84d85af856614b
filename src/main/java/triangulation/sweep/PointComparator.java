/*
 * Orders triangulation points by ascending y and, when y is equal, by ascending x.
 */
package triangulation.sweep;

import geometry.polygon.triangulation.TriangulationPoint;

import java.util.Comparator;

/**
 * Comparator based on the y and x coordinates of a point.
 */
public class PointComparator implements Comparator {

    /**
     * Example: (5,1) comes before (0,2), and (1,2) before (3,2). A NaN coordinate fails every
     * comparison and yields 0.
     */
    public int comparePoints(TriangulationPoint p1, TriangulationPoint p2) {
        if (p1.getY() < p2.getY()) {
            return -1;
        } else if (p1.getY() > p2.getY()) {
        	return 1;
        } else {
            if (p1.getX() < p2.getX()) {
                return -1;
            } else if (p1.getX() > p2.getX()) {
                return 1;
            }
            return 0;
        }
    }
    
	@Override
	public int compare(Object o1, Object o2) {
		// Raw Comparator: an argument that is not a TriangulationPoint throws ClassCastException
		// at the cast.
		return comparePoints((TriangulationPoint) o1, (TriangulationPoint) o2);
	}
}

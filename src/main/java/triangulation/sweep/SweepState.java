/*
 * Records the two triangles, the point, the front node and the segment that a sweep step is
 * working on. Each setter stores its value and then reports the named change to the context, while
 * clearState wipes all five without reporting.
 */
package triangulation.sweep;

import geometry.polygon.triangulation.TriangulationPoint;
import geometry.polygon.triangulation.TriangulationState;
import geometry.polygon.triangulation.delaunay.DelaunayTriangle;

/**
 * SweepState holds various members necessary to track the current state of a triangulation process
 * that is sweeping a plane.
 */
public class SweepState extends TriangulationState {
	// Two selected triangles at a particular triangulation step
	protected DelaunayTriangle primaryTriangle;
	protected DelaunayTriangle secondaryTriangle;

	/**
	 * Has no setter here, so assigning it never triggers a context update.
	 */
	protected TriangulationPoint workingPoint;

	protected FrontNode workingNode;

	protected SweepEdge workingSegment;

	/**
	 * The field is assigned before update runs, so the context already sees the new value.
	 */
	public void setPrimaryTriangle(DelaunayTriangle t)	{ primaryTriangle = t; context.update("setPrimaryTriangle");}
	public void setSecondaryTriangle(DelaunayTriangle t)	{ secondaryTriangle = t; context.update("setSecondaryTriangle");}
	
	public void setWorkingSegment(SweepEdge s)	 	{ workingSegment = s; context.update("setWorkingSegment");}
	
	public void setWorkingNode(FrontNode n)		{ workingNode = n; context.update("setWorkingNode");}
	
	// Reset all the containers
	@Override
	public void clearState()							{ primaryTriangle = null; secondaryTriangle = null; workingPoint = null; workingNode = null; workingSegment = null;}
}

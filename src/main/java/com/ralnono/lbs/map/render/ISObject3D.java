/*
 * Groups several jPCT Object3D children under one origin and defers changes to the world. addChild
 * marks the group dirty, and removeChild moves a child to a pending-removal list. addToWorld first
 * removes the pending children from the world and then, only when dirty, adds every child not
 * already in it, so repeated calls do nothing once the group and world match.
 */
package com.ralnono.lbs.map.render;

import com.ralnono.lbs.common.utils.JpctUtils;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represent an object in the world but can be composed of different 3D objects
 *
 */
public class ISObject3D {
	
	private List<Object3D> children = new ArrayList<Object3D>();
	/**
	 * Created on the first removal, filled by removeChild and emptied by addToWorld.
	 */
	private List<Object3D> removedChildren;
	private SimpleVector origin;
	/**
	 * Set by addChild and cleared by addToWorld. Removals do not set it, since addToWorld applies
	 * them regardless.
	 */
	private boolean dirty;
	
	public ISObject3D() {
		this.origin = new SimpleVector();
	}
	
	public SimpleVector getOrigin() {
		return this.origin;
	}
	
	public void setOrigin(SimpleVector newOrigin) {
		this.origin = newOrigin;
	}
	
	public List<Object3D> getObjects() {
		return this.children;
	}
	
	/**
	 * Linear search by jPCT object ID; returns null when no child matches.
	 */
	public Object3D getObject(int id) {
		Object3D obj = null;
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getID() == id) {
				obj = this.children.get(i);
				break;
			}
		}
		return obj;
	}
	
	public void addChild(Object3D child) {
		if (this.children != null) {
			this.children.add(child);
			this.dirty = true;
		}
	}
	
	/**
	 * Only the first child with a matching ID is moved; an unknown ID changes nothing.
	 */
	public void removeChild(int childId) {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getID() == childId) {
					if (this.removedChildren == null) {
						this.removedChildren = new ArrayList<Object3D>();
					}
					this.removedChildren.add(this.children.get(i));
					this.children.remove(i);
					break;
				}
			}
		}
	}
	
	public void removeChild(Object3D child) {
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getID() == child.getID()) {
				if (this.removedChildren == null) {
					this.removedChildren = new ArrayList<Object3D>();
				}
				this.removedChildren.add(this.children.get(i));
				this.children.remove(i);
				break;
			}
		}
	}
	
	public void addToWorld(World world) {
		if (this.removedChildren != null && !this.removedChildren.isEmpty()) {
			for (int i = 0; i < this.removedChildren.size(); i++) {
				world.removeObject(this.removedChildren.get(i));
			}
			this.removedChildren.clear();
		}
		if (this.dirty) {
			for (int i = 0; i < this.children.size(); i++) {
				// This check keeps children that are already in the world from being added twice
				// when only some of them are new.
				if (!JpctUtils.isInWorld(world, this.children.get(i))) {
					world.addObject(this.children.get(i));
				}
			}
			this.dirty = false;
		}
	}
	
	public void removeFromWorld(ISWorld world) {
	}

}

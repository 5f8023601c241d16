/*
 * A RectF that keeps two sets of edges: the inherited left, top, right and bottom are the current
 * bounds that get drawn, and the original fields are a fixed reference point that an animation
 * interpolates from. setOriginalRect changes only the reference, while updateRect and the edge
 * setters change only the current bounds, so each side can be reset independently of the other.
 */
package com.fenlavo.emoba.widgets.dots;

import android.graphics.Rect;
import android.graphics.RectF;

/**
* An internal class that is a subclass of RectF.
* It stores the original Rect so that it can be
* manipulated by the animation.
*/
public class AnimatableRectF extends RectF {

	/**
	 * Reference edges; they stay 0 until setOriginalRect is called, and an interpolation run
	 * before that starts from the origin.
	 */
	public float originalLeft;
	public float originalTop;
	public float originalRight;
	public float originalBottom;

	public AnimatableRectF() {
		super();
	}

	public AnimatableRectF(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	public AnimatableRectF(RectF r) {
		super(r);
	}

	public AnimatableRectF(Rect r) {
		super(r);
	}

	public void setOriginalRect(RectF rect) {
		this.originalLeft = rect.left;
		this.originalTop = rect.top;
		this.originalRight = rect.right;
		this.originalBottom = rect.bottom;
	}

	public void setOriginalRect(float left, float top, float right, float bottom) {
		this.originalLeft = left;
		this.originalTop = top;
		this.originalRight = right;
		this.originalBottom = bottom;
	}

	public void updateRect(RectF newRect) {
		updateRect(newRect.left, newRect.top, newRect.right, newRect.bottom);
	}

	/**
	 * Delegates to RectF.set, so the original edges are left untouched.
	 */
	public void updateRect(float left, float top, float right, float bottom) {
		super.set(left, top, right, bottom);
	}

	public void setTop(float top){
		this.top = top;
	}

	public void setBottom(float bottom){
		this.bottom = bottom;
	}

	public void setRight(float right){
		this.right = right;
	}

	public void setLeft(float left){
		this.left = left;
	}
}

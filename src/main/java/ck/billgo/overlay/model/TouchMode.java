/*
 * A plain two-value enum with no fields or methods.
 */
package ck.billgo.overlay.model;

/**
 * What a touch on an overlay in operation mode does: move it or change its size.
 */
public enum TouchMode {
	DRAG, RESIZE
}

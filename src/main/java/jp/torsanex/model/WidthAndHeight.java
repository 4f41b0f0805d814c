/*
 * Mutable pair of integer width and height, both starting at zero.
 */
package jp.torsanex.model;

public class WidthAndHeight {
	private static final long serialVersionUID = 1L;

	public int width = 0;
	public int height = 0;
	
}

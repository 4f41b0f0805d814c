/*
 * Serializable holder for an image tag's text, its alignment (default "left"), its source and its
 * pixel size.
 */
package jp.torsanex.model;

import java.io.Serializable;

public class ImgTag implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tag = null;
	public String align = "left";
	public String src = null;
	public int width = 0;
	public int height = 0;
	
}

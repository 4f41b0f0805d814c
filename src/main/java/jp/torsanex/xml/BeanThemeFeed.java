/*
 * Public-field holder for one theme's id and name, filled by XmlThemeFeedParser.
 */
package jp.torsanex.xml;

public class BeanThemeFeed {
	public String id = null;

	public String name = null;
}

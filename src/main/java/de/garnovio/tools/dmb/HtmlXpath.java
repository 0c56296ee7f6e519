/*
 * Parses HTML with HtmlCleaner into a tag tree and answers XPath queries against it. SetHtml must
 * be called before any query, because every other method reads _Node. GetAppInfos writes the
 * figures it scrapes into the Product objects it finds by name. GetOrdersNew wraps a form's action
 * URL in a FormHelper for a later POST.
 */
package de.garnovio.tools.dmb;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class HtmlXpath {

	private TagNode _Node;
	private HtmlCleaner _Cleaner;	

	public HtmlXpath() {
		// Cleaner settings: keep HTML inside attributes, allow multi-word attributes, turn
		// character references into Unicode and drop comments.
		_Cleaner = new HtmlCleaner();
		CleanerProperties props = _Cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
	}

	public void SetHtml(String html) {
		// On IOException _Node keeps its earlier tree, or stays null if none was ever set.
		try {_Node = _Cleaner.clean(new StringReader(html));}
		catch (IOException e) {}
	}

	public String GetAttribute(String xPath, String attributeName) {
		Object[] nodes;
		// Returns null on a bad XPath and "" when nothing matches; otherwise the attribute comes
		// from the first match only.
		try {nodes = _Node.evaluateXPath(xPath);}
		catch (XPatherException e) {return null;}

		if (nodes.length > 0) {
			TagNode node = (TagNode)nodes[0];
			return node.getAttributeByName(attributeName);
		}
		else
			return "";
	}

	public List<NameValuePair> GetHiddenInputs(String formId) {
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		try {
			// Find form 
			Object[] nodes = _Node.evaluateXPath("//form[@id='" + formId + "']//input[@type='hidden']");
			// Add input values
			for (int i = 0 ; i < nodes.length ; i++) {
				TagNode node = (TagNode)nodes[i];
				String id = node.getAttributeByName("name");
				String value = node.getAttributeByName("value");
				// Inputs without a name are skipped; the value is passed on as read.
				if (id != null && !id.equals(""))
					ret.add(new BasicNameValuePair(id, value));
			}
		}
		catch (XPatherException e) {}
		return ret;
	}

	/**
	 * Get app names and installs
	 */
	public void GetAppInfos() {
		try {
			Object[] nodes = _Node.evaluateXPath("//div[@class='listingRow']");
			for (int i = 0 ; i < nodes.length ; i++) {
				TagNode node = (TagNode)nodes[i];
				// Find name
				Object[] anodes = node.evaluateXPath("//div[@class='gwt-Hyperlink link']/a");
				// Rows without the link are skipped, as are links lacking "#EDIT_APPLICATION"
				// below.
				if (anodes.length == 0)
					continue;
				TagNode tagNode = (TagNode)anodes[0];
				String href = tagNode.getAttributeByName("href");
				// Find link
				if (!href.contains("#EDIT_APPLICATION"))
					continue;
				// Find name
				String name = tagNode.getChildren().get(0).toString();
				// Find product
				Product prod = Product.Find(name);
				// Add installs
				String ratingcount = ((TagNode)node.evaluateXPath("//table[@class='listingRating']//span[@class='gwt-InlineLabel']")[0]).getChildren().get(0).toString();
				// Drops the first and last character, so "(12)" becomes "12".
				prod.RatingCount = ratingcount.substring(1, ratingcount.length() - 1);
				// The first span[1] match is taken as total installs, the second as current
				// installs, and the first span[2] match as the percentage.
				prod.TotalInstalls = ((TagNode)(node.evaluateXPath("/div[2]//span[1]")[0])).getChildren().get(0).toString();
				prod.CurrentInstalls = ((TagNode)(node.evaluateXPath("/div[2]//span[1]")[1])).getChildren().get(0).toString();
				prod.PercentInstalls = ((TagNode)(node.evaluateXPath("/div[2]//span[2]")[0])).getChildren().get(0).toString();
				// Find stars
				float starc = 0;
				Object[] stars = node.evaluateXPath("//img[@class='gwt-Image star']");
				// Exactly five star images are read. Each adds 1 or 0.5 depending on which marker
				// its style contains, so full, full, full, half, empty gives 3.5.
				for (int j = 0 ; j < 5 ; j++) {
					TagNode star = (TagNode)stars[j];
					String style = star.getAttributeByName("style");
					Boolean starFull = style.contains("iCbLNSDbJ24x");
					Boolean starHalf = style.contains("9dPM35PlGpDtU7db");
					starc += (starFull ? 1 : (starHalf ? 0.5 : 0));
				}
				prod.Stars = starc;
			}
		}
		catch (XPatherException e) {}
	}
	
	/**
	 * Get the form helper to post order filters
	 */
	public FormHelper GetOrdersNew() {
		try {
			// Returns null when the form is missing or any error occurs. Params is returned empty,
			// and only the action URL is filled in.
			Object[] nodes = _Node.evaluateXPath("//form[@name='dateInput']");
			if (nodes.length > 0) {
				TagNode node = (TagNode)nodes[0];
				// Params
				List<NameValuePair> ret = new ArrayList<NameValuePair>();
				// Url
				String url = node.getAttributeByName("action");
				// Save stuff
				FormHelper fh = new FormHelper();
				fh.Url = url;
				fh.Params = ret;
				return fh;
			}
			return null;
		}
		catch (Exception e) {return null;}
	}

	/**
	 * Holds the target URL and parameters for a form post.
	 */
	class FormHelper {
		public String Url;
		public List<NameValuePair> Params;
	}

}

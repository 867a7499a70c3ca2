/*
 * Pairs the resource to fetch with the page that receives it; PageLoader.startLoad reads both
 * fields.
 */
package unnamed;

public final class PageLoadRequest
{
	BrowserPage screen;
	ResourceData request;

	public PageLoadRequest(ResourceData paramResourceData, BrowserPage paramBrowserPage)
	{
		this.request = paramResourceData;
		this.screen = paramBrowserPage;
	}
}

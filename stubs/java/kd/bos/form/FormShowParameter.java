// Stand-in for the host platform's form show parameter: which form to open, how, on which page, with which params.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FormShowParameter {
	private static final AtomicInteger SEQ = new AtomicInteger();
	private String formId;
	private String pageId = "page" + SEQ.incrementAndGet();
	private String rootPageId;
	private String serviceAppId;
	private boolean showTitle = true;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() { return formId; }
	public void setFormId(String formId) { this.formId = formId; }
	public String getPageId() { return pageId; }
	public void setPageId(String pageId) { this.pageId = pageId; }
	public String getRootPageId() { return rootPageId; }
	public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
	public String getServiceAppId() { return serviceAppId; }
	public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
	public OpenStyle getOpenStyle() { return openStyle; }
	public Map<String, Object> getCustomParams() { return customParams; }
}

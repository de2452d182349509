// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
	void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}

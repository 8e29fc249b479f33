package com.ibm.fci.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * What the export tests share: the servlet context of the program (its resources are the files of
 * src/main/webapp), a request, the test inputs of src/test/resources/export, and the text of a PDF's content streams.
 */
public class ExportTestSupport {

	/** The project folder, found from the schema script on the class path (src/main/resources or target/classes). */
	public static File root() throws Exception {
		File f = new File(ExportTestSupport.class.getResource("/fci-schema.sql").toURI()).getParentFile();
		while (!new File(f, "src/main/webapp").isDirectory()) {
			f = f.getParentFile();
		}
		return f;
	}

	public static ServletContext servletContext(final boolean withResources) throws Exception {
		final File webapp = new File(root(), "src/main/webapp");
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (ServletContext) Proxy.newProxyInstance(ExportTestSupport.class.getClassLoader(), new Class<?>[] { ServletContext.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getResourceAsStream":
						File f = new File(webapp, (String) a[0]);
						return withResources && f.isFile() ? new FileInputStream(f) : null;
					case "getAttribute":
						return attributes.get(a[0]);
					case "setAttribute":
						attributes.put((String) a[0], a[1]);
						return null;
					case "getContextPath":
						return "";
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	public static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(ExportTestSupport.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> {
					if (m.getName().equals("getRequestURL")) {
						return new StringBuffer("http://127.0.0.1:18002/ibm/fci/platform/export_service/export");
					}
					throw new UnsupportedOperationException(m.getName());
				});
	}

	public static String input(String name) throws Exception {
		return new String(Files.readAllBytes(new File(ExportTestSupport.class.getResource("/export/" + name).toURI()).toPath()), StandardCharsets.UTF_8);
	}

	/** The PDF's content streams, inflated (FOP compresses them), as Latin-1 text. */
	public static String pdfText(byte[] pdf) throws Exception {
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		for (int i = raw.indexOf(">>\nstream\n"); i > -1; i = raw.indexOf(">>\nstream\n", i + 1)) {
			i += 3;
			int end = raw.indexOf("endstream", i);
			Inflater inflater = new Inflater();
			inflater.setInput(pdf, i + 7, end - i - 7);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				while (!inflater.finished() && !inflater.needsInput()) {
					int n = inflater.inflate(buf);
					out.write(buf, 0, n);
				}
			} catch (java.util.zip.DataFormatException e) {
				// not a compressed stream
			}
			text.append(out.toString("ISO-8859-1"));
			i = end;
		}
		return text.toString();
	}
}

/*
 * Drives ImageResource and StyleResource with hand-built multipart attachments and dynamic proxies
 * for the servlet request and response, so no server is needed. The icon test makes images in
 * memory, uploads them, checks the returned URI and the listing, then fetches each file back
 * through getImage, whose response proxy collects the served bytes and records the content type.
 * Security contexts come from UserTestEnv.sc with a user name and a flag: uploads use fciadmin
 * with true, the listing uses analyst with false. Refused uploads must answer 400 and unparseable
 * style JSON 500.
 */
package com.ibm.fci.file.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Icons uploaded, listed and served by the file service, and style JSON uploaded to it.
 */
public class ImageResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	/** One uploaded file of a multipart/form-data request. */
	private static List<IAttachment> upload(final String fileName, final byte[] content) {
		// The Content-Disposition header carries the file name; the DataSource reports the same
		// name and makes a new stream over the bytes on each call.
		final MultivaluedMap<String, String> headers = new MultivaluedHashMap<String, String>();
		headers.putSingle("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileName + "\"");
		return Arrays.<IAttachment>asList(new IAttachment() {
			public DataHandler getDataHandler() {
				return new DataHandler(new DataSource() {
					public InputStream getInputStream() {
						return new ByteArrayInputStream(content);
					}

					// The upload is only read, so writing is not supported.
					public OutputStream getOutputStream() {
						throw new UnsupportedOperationException();
					}

					public String getContentType() {
						return "application/octet-stream";
					}

					public String getName() {
						return fileName;
					}
				});
			}

			public MultivaluedMap<String, String> getHeaders() {
				return headers;
			}
		});
	}

	@Test
	public void uploadsListsAndServesIcons() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 2×2 PNG, far below the 20000 bytes of the upload refused further down.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageResource resource = new ImageResource();
		Response response = resource.uploadIconImage(sc("fciadmin", true), "en", null, upload("flag.png", png.toByteArray()));
		assertEquals(200, response.getStatus());
		final String uri = (String) JSONObject.parse((String) response.getEntity()).get("uri");
		// The URI joins the file service's image path, the icon folder and the file name.
		assertEquals("/ibm/fci/platform/file_service/images/icon/flag.png", uri);
		// Listing as a different, non-admin user shows the uploaded icon is visible to users other
		// than the uploader.
		JSONArray icons = JSONArray.parse((String) resource.get(sc("analyst", false), "en", null, "icon").getEntity());
		assertEquals("flag.png", ((JSONObject) icons.get(0)).get("fileName"));

		// A one-element array so the response proxy's lambda can hand the content type back.
		final String[] contentType = new String[1];
		assertArrayEquals(png.toByteArray(), serve(resource, uri, contentType));
		assertEquals("image/png", contentType[0]);
		// a name with spaces and a plus sign, asked for as a browser writes its path
		assertEquals(200, resource.uploadIconImage(sc("fciadmin", true), "en", null, upload("my flag+1.png", png.toByteArray())).getStatus());
		// The space arrives as %20 while the plus stays literal, so the bytes only match if
		// getImage decodes the path without turning + into a space.
		assertArrayEquals(png.toByteArray(), serve(resource, "/ibm/fci/platform/file_service/images/icon/my%20flag+1.png", contentType));

		byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"2\" height=\"2\"><rect width=\"2\" height=\"2\"/></svg>"
				.getBytes("UTF-8");
		// Map icons take SVG; the URI from the upload response is served back unchanged.
		response = resource.uploadMapIconImage(sc("fciadmin", true), "en", null, upload("pin.svg", svg));
		assertEquals(200, response.getStatus());
		assertArrayEquals(svg, serve(resource, (String) JSONObject.parse((String) response.getEntity()).get("uri"), contentType));
	}

	/** The bytes the file service serves at this URI; the content type it sets goes to contentType[0]. */
	private byte[] serve(ImageResource resource, final String uri, final String[] contentType) throws Exception {
		final ByteArrayOutputStream served = new ByteArrayOutputStream();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRequestURI") ? uri : null);
		HttpServletResponse httpResponse = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("setContentType"))
						contentType[0] = (String) a[0];
					// Calls other than getOutputStream return null, which is enough for void
					// methods such as setContentType; the stream copies each byte into served.
					return m.getName().equals("getOutputStream") ? new ServletOutputStream() {
						public void write(int b) {
							served.write(b);
						}

						public boolean isReady() {
							return true;
						}

						public void setWriteListener(WriteListener listener) {
						}
					} : null;
				});
		resource.getImage(httpResponse, request, null, null);
		// The bytes getImage wrote to the response stream.
		return served.toByteArray();
	}

	@Test
	public void refusesFilesThatAreNoIcons() throws Exception {
		ImageResource resource = new ImageResource();
		// Each upload is refused with 400: a text file, bytes that are no image under a .png name,
		// 20000 zero bytes, and SVG with mismatched tags.
		assertEquals(400, resource.uploadIconImage(sc("fciadmin", true), "en", null, upload("notes.txt", "text".getBytes())).getStatus());
		assertEquals(400, resource.uploadMapIconImage(sc("fciadmin", true), "en", null, upload("fake.png", "no image".getBytes())).getStatus());
		assertEquals(400, resource.uploadIconImage(sc("fciadmin", true), "en", null, upload("big.png", new byte[20000])).getStatus());
		assertEquals(400, resource.uploadIconImage(sc("fciadmin", true), "en", null, upload("broken.svg", "<svg><rect></svg>".getBytes())).getStatus());
	}

	@Test
	public void readsUploadedStyleJson() throws Exception {
		// A valid upload comes back parsed and serialized as the response entity.
		Response response = new StyleResource().uploadJson(sc("fciadmin", true), "en", null,
				upload("styles.json", "[{\"page\": \"casePage\", \"component\": \"cfm.cssStyles\"}]".getBytes("UTF-8")));
		assertEquals(200, response.getStatus());
		assertEquals("casePage", ((JSONObject) JSONArray.parse((String) response.getEntity()).get(0)).get("page"));
		// Unparseable JSON answers 500, not the 400 used for refused icons.
		assertEquals(500, new StyleResource().uploadJson(sc("fciadmin", true), "en", null, upload("styles.json", "{oops".getBytes()))
				.getStatus());
	}
}

/*
 * Wraps a multipart body that gains one file part per addFilePart call, rebuilding the wrapped
 * entity each time from one shared browser-compatible UTF-8 builder.
 */
package cn.com.ixsator.sharepdf.dao;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 上传文件用的multipart实体
 */
public class MyEntity extends HttpEntityWrapper {
	private final MultipartEntityBuilder builder = MultipartEntityBuilder
			.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
			.setCharset(Charset.forName("UTF-8"));

	/**
	 * Until the first part is added, the wrapper holds an empty entity from a default builder.
	 */
	public MyEntity() {
		super(MultipartEntityBuilder.create().build());
	}

	public void addFilePart(String name, File file) {
		builder.addBinaryBody(name, file);
		wrappedEntity = builder.build();
	}
}

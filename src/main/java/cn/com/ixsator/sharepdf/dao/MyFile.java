/*
 * Holds one file record's id, name, size text, creation time, owner id, share id and avatar URL as
 * strings; the field names mirror snake-case keys, and only the name has a setter.
 */
package cn.com.ixsator.sharepdf.dao;

/**
 * 文件列表中的一项，由Gson从服务器返回的json生成
 */
public class MyFile {
	private String id;
	private String name;
	private String sizes;
	private String create_time;
	private String user_id;
	private String share_id;
	private String avatar_url;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSizes() {
		return sizes;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getShare_id() {
		return share_id;
	}

	public String getAvatar_url() {
		return avatar_url;
	}
}

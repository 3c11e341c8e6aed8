package com.sellara.see51.protocal;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One GVAP frame, request or reply, in UTF-8 text:
 * <pre>
 * GVAP/1.0 CMD_LOGIN          (a reply: GVAP/1.0 200 OK)
 * cseq: 7
 * parent-group: 12            (when set)
 * username: abc               (one line a param, in order, repeats kept)
 * content-length: 42          (when there is a body)
 *
 * body
 * </pre>
 * The first cseq line is the frame's; a later one is a param.
 */
public class GvapPackage {
	public static final int OK = 200;
	private static final String VERSION = "GVAP/1.0";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private GvapCommand command;
	private int status;
	private int cseq;
	private String parent_group;
	private final List<String[]> params = new ArrayList<String[]>();
	private String body;

	public GvapPackage(GvapCommand command) {
		this.command = command;
	}

	/** A reply with the given status, answering cseq. */
	public GvapPackage(int status, int cseq) {
		this.status = status;
		this.cseq = cseq;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	/** The first value of the param, or null. */
	public String getParam(String name) {
		for (String[] p : params)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	/** Every value of the param, in order. */
	public List<String> getParams(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] p : params)
			if (p[0].equals(name))
				values.add(p[1]);
		return values;
	}

	public void setParent_group(String parent_group) {
		this.parent_group = parent_group;
	}

	public String getParent_group() {
		return parent_group;
	}

	public GvapCommand getCommand() {
		return command;
	}

	/** A reply's status (200 is success); 0 for a request. */
	public int getStatus() {
		return status;
	}

	public int getCseq() {
		return cseq;
	}

	public void setCseq(int cseq) {
		this.cseq = cseq;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public byte[] write() {
		StringBuilder sb = new StringBuilder(VERSION).append(' ');
		sb.append(command != null ? command.name() : status + (status == OK ? " OK" : " Error")).append("\r\n");
		sb.append("cseq: ").append(cseq).append("\r\n");
		if (parent_group != null)
			sb.append("parent-group: ").append(parent_group).append("\r\n");
		for (String[] p : params)
			sb.append(p[0]).append(": ").append(p[1]).append("\r\n");
		byte[] content = body == null ? new byte[0] : body.getBytes(UTF8);
		if (body != null)
			sb.append("content-length: ").append(content.length).append("\r\n");
		byte[] head = sb.append("\r\n").toString().getBytes(UTF8);
		byte[] frame = new byte[head.length + content.length];
		System.arraycopy(head, 0, frame, 0, head.length);
		System.arraycopy(content, 0, frame, head.length, content.length);
		return frame;
	}

	/**
	 * Takes one whole frame from the buffer (in read mode) and returns it; returns null and leaves
	 * the buffer as it was when the frame is not complete yet.
	 */
	public static GvapPackage read(ByteBuffer buf) {
		int start = buf.position(), end = -1;
		for (int i = start; i + 3 < buf.limit() && end < 0; i++)
			if (buf.get(i) == '\r' && buf.get(i + 1) == '\n' && buf.get(i + 2) == '\r' && buf.get(i + 3) == '\n')
				end = i;
		if (end < 0)
			return null;
		byte[] head = new byte[end - start];
		buf.get(head);
		String[] lines = new String(head, UTF8).split("\r\n");
		String[] first = lines[0].split(" ");
		GvapPackage pkg = first[1].matches("\\d+") ? new GvapPackage(Integer.parseInt(first[1]), 0)
				: new GvapPackage(GvapCommand.valueOf(first[1]));
		int length = -1;
		boolean cseqRead = false;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(": ");
			String name = lines[i].substring(0, colon), value = lines[i].substring(colon + 2);
			if (name.equals("cseq") && !cseqRead) {
				pkg.cseq = Integer.parseInt(value);
				cseqRead = true;
			} else if (name.equals("parent-group"))
				pkg.parent_group = value;
			else if (name.equals("content-length"))
				length = Integer.parseInt(value);
			else
				pkg.addParam(name, value);
		}
		if (length >= 0 && buf.limit() - end - 4 < length) {
			buf.position(start);
			return null;
		}
		buf.position(end + 4);
		if (length >= 0) {
			byte[] content = new byte[length];
			buf.get(content);
			pkg.body = new String(content, UTF8);
		}
		return pkg;
	}
}

/*
 * Stand-in for jtpl's Template (no registry serves jtpl). Blocks are marked
 * <!-- BEGIN: name --> ... <!-- END: name --> and addressed by their path ("page.video1"),
 * variables are {name}. Parsing a block appends its text, with the variables assigned so far and
 * the text of its parsed sub-blocks, to that block's output; out() gives the top-level output.
 */
package net.sf.jtpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern BLOCK = Pattern.compile("<!--\\s*BEGIN:\\s*([\\w]+)\\s*-->(.*?)<!--\\s*END:\\s*\\1\\s*-->", Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.]+)\\}");
	private static final Pattern SUB_BLOCK = Pattern.compile("\u0000([\\w.]+)\u0000");

	private final Map<String, String> blocks = new LinkedHashMap<String, String>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String templateText) {
		readBlocks("", templateText);
	}

	/**
	 * Stores each block's text with its sub-blocks replaced by markers, and returns the text with
	 * its own blocks replaced the same way.
	 */
	private String readBlocks(String parent, String text) {
		Matcher m = BLOCK.matcher(text);
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			String path = parent.isEmpty() ? m.group(1) : parent + "." + m.group(1);
			blocks.put(path, readBlocks(path, m.group(2)));
			parsed.put(path, new StringBuilder());
			m.appendReplacement(rest, Matcher.quoteReplacement("\u0000" + path + "\u0000"));
		}
		m.appendTail(rest);
		return rest.toString();
	}

	public void assign(String name, String value) {
		variables.put(name, value);
	}

	public void parse(String blockPath) {
		String text = blocks.get(blockPath);
		if (text == null) {
			throw new IllegalArgumentException("No block " + blockPath);
		}
		Matcher v = VARIABLE.matcher(text);
		StringBuffer filled = new StringBuffer();
		while (v.find()) {
			String value = variables.get(v.group(1));
			v.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
		}
		v.appendTail(filled);
		Matcher s = SUB_BLOCK.matcher(filled);
		StringBuffer out = new StringBuffer();
		while (s.find()) {
			StringBuilder sub = parsed.get(s.group(1));
			s.appendReplacement(out, Matcher.quoteReplacement(sub.toString()));
			sub.setLength(0);
		}
		s.appendTail(out);
		parsed.get(blockPath).append(out);
	}

	public String out() {
		StringBuilder out = new StringBuilder();
		for (String path : blocks.keySet()) {
			if (path.indexOf('.') < 0) {
				out.append(parsed.get(path));
			}
		}
		return out.toString();
	}
}

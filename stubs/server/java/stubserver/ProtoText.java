/*
 * Part of the local stand-in for the SDK's servers (stubs/server): turns a protobuf text-format source of the
 * sample site into the binary file the SDK reads (zones.bin, and later graph.bin, geofence.bin).
 */
package stubserver;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@code .pbtxt} source names its message class and layout in two comment lines:
 * <pre>
 * # stubserver-message: com.ralnono.lbs.core.data.proto.ZoneProto$PbMapZone
 * # stubserver-layout: delimited
 * </pre>
 * Layout {@code single} (the default): the whole file is one message, written as is. Layout {@code delimited}:
 * the file is a list of top-level blocks {@code name { ... }} (any name, e.g. {@code zone}), each one message,
 * written one after the other, each preceded by its length ({@code writeDelimitedTo}), as
 * {@code parseDelimitedFrom} reads them back.
 */
final class ProtoText {
	private static final String MESSAGE_DIRECTIVE = "# stubserver-message:";
	private static final String LAYOUT_DIRECTIVE = "# stubserver-layout:";

	private ProtoText() {
	}

	static void compile(File aSource, File aTarget) throws IOException {
		String text = FileTree.readText(aSource);
		String className = directive(text, MESSAGE_DIRECTIVE);
		String layout = directive(text, LAYOUT_DIRECTIVE);
		if (className == null) {
			throw new IOException("No '" + MESSAGE_DIRECTIVE + " <java class>' line");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (layout == null || layout.equals("single")) {
			parse(className, text, 1).writeTo(out);
		} else if (layout.equals("delimited")) {
			for (Block block : blocks(text)) {
				parse(className, block.body, block.line).writeDelimitedTo(out);
			}
		} else {
			throw new IOException("Unknown layout " + layout);
		}
		FileTree.write(aTarget, out.toByteArray());
	}

	private static Message parse(String aClassName, String aText, int aFirstLine) throws IOException {
		Message.Builder builder;
		try {
			Class<?> type = Class.forName(aClassName, true, ProtoText.class.getClassLoader());
			builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot make a builder of " + aClassName + ": " + e, e);
		}
		try {
			TextFormat.merge(aText, builder);
		} catch (TextFormat.ParseException e) {
			throw new IOException("Text format error in the block starting at line " + aFirstLine + ": "
					+ e.getMessage(), e);
		}
		return builder.build();
	}

	private static String directive(String aText, String aPrefix) {
		for (String line : aText.split("\n")) {
			String t = line.trim();
			if (t.startsWith(aPrefix)) {
				return t.substring(aPrefix.length()).trim();
			}
		}
		return null;
	}

	private static final class Block {
		final String body;
		final int line;

		Block(String aBody, int aLine) {
			body = aBody;
			line = aLine;
		}
	}

	/** Splits top-level {@code name { ... }} blocks, skipping '#' comments and quoted strings. */
	private static List<Block> blocks(String aText) throws IOException {
		List<Block> result = new ArrayList<Block>();
		int n = aText.length();
		int depth = 0;
		int bodyStart = -1;
		int blockLine = 1;
		int line = 1;
		int i = 0;
		while (i < n) {
			char c = aText.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (c == '#') {
				while (i < n && aText.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '"' || c == '\'') {
				i++;
				while (i < n && aText.charAt(i) != c) {
					i += aText.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
			} else if (c == '{') {
				if (depth == 0) {
					bodyStart = i + 1;
					blockLine = line;
				}
				depth++;
				i++;
			} else if (c == '}') {
				depth--;
				if (depth < 0) {
					throw new IOException("Unbalanced '}' at line " + line);
				}
				if (depth == 0) {
					result.add(new Block(aText.substring(bodyStart, i), blockLine));
				}
				i++;
			} else {
				if (depth == 0 && !Character.isWhitespace(c) && !Character.isJavaIdentifierPart(c) && c != ':') {
					throw new IOException("Unexpected '" + c + "' outside a block at line " + line);
				}
				i++;
			}
		}
		if (depth != 0) {
			throw new IOException("Unclosed block starting at line " + blockLine);
		}
		return result;
	}
}

package com.talrero.blaze.bom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type mappings shared by the document type readers.
 */
public class ISDocumentTypeProvider {
	private static final Map<String, ISDocumentProperty> propTypeMapping = new ConcurrentHashMap<String, ISDocumentProperty>();

	private static final String DATE = "java.util.Date";
	private static final String BIG_INTEGER = "java.math.BigInteger";
	private static final String BIG_DECIMAL = "java.math.BigDecimal";

	/**
	 * XML Schema simple type names, in upper case, whose values are not plain strings.
	 */
	private static final Map<String, String> contentTypeMapping = Map.ofEntries(
			Map.entry("DATETIME", DATE), Map.entry("DATE", DATE), Map.entry("TIME", DATE),
			Map.entry("INTEGER", BIG_INTEGER), Map.entry("NONNEGATIVEINTEGER", BIG_INTEGER),
			Map.entry("POSITIVEINTEGER", BIG_INTEGER), Map.entry("NONPOSITIVEINTEGER", BIG_INTEGER),
			Map.entry("NEGATIVEINTEGER", BIG_INTEGER), Map.entry("UNSIGNEDLONG", BIG_INTEGER),
			Map.entry("LONG", "java.lang.Long"), Map.entry("UNSIGNEDINT", "java.lang.Long"),
			Map.entry("INT", "java.lang.Integer"), Map.entry("UNSIGNEDSHORT", "java.lang.Integer"),
			Map.entry("SHORT", "java.lang.Short"), Map.entry("UNSIGNEDBYTE", "java.lang.Short"),
			Map.entry("BYTE", "java.lang.Byte"), Map.entry("DECIMAL", BIG_DECIMAL),
			Map.entry("FLOAT", "java.lang.Float"), Map.entry("DOUBLE", "java.lang.Double"),
			Map.entry("BOOLEAN", "java.lang.Boolean"));

	/**
	 * The XML Schema Part 2 primitive datatypes, numbered in the order that specification lists
	 * them (string 1, boolean 2, decimal 3, float 4, double 5, duration 6, dateTime 7, time 8,
	 * date 9), for those whose values are not plain strings.
	 */
	private static final Map<Integer, String> customContentTypeMapping = Map.of(
			2, "java.lang.Boolean", 3, BIG_DECIMAL, 4, "java.lang.Float", 5, "java.lang.Double",
			7, DATE, 8, DATE, 9, DATE);

	public static Map<String, ISDocumentProperty> getPropTypeMapping() {
		return propTypeMapping;
	}

	public static Map<String, String> getContentTypeMapping() {
		return contentTypeMapping;
	}

	public static Map<Integer, String> getCustomContentTypeMapping() {
		return customContentTypeMapping;
	}

	/**
	 * The name made a valid Java identifier: each character that cannot stand where it is becomes
	 * '_'. For example "order-id" becomes "order_id" and "1st" becomes "_st".
	 */
	public static String scrubProperties(String name) {
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (i == 0 ? !Character.isJavaIdentifierStart(c) : !Character.isJavaIdentifierPart(c)) {
				sb.setCharAt(i, '_');
			}
		}
		return sb.toString();
	}
}

/*
 * Groups the string codes used when reading QR contents: version prefixes, ticket type codes and
 * subscription type codes, plus a helper that tests for a known version prefix.
 */
package es.ralrenor.sirde.qr;

public class QrConstants {
	public static final String QR_FORMAT_V1 = ":1";
	public static final String QR_FORMAT_V2 = ":2";
	public static final String QR_FORMAT_V3 = ":3";

	/**
	 * Returns false for null and for any text not beginning with ":1", ":2" or ":3"; for example
	 * ":2abc" matches.
	 */
	public static boolean startsByQrFormat(String qrString) {
		return (qrString != null) && (qrString.startsWith(QR_FORMAT_V1) || qrString.startsWith(QR_FORMAT_V2) || qrString.startsWith(QR_FORMAT_V3));
	}

	public class TicketType {
		public static final String SIMPLE = "S";
		public static final String LINKED = "E";
		public static final String ROUND_TRIP = "I";
		public static final String COMBINED = "C";
		public static final String PASS = "A";
	}

	public class SubscriptionType {
		public static final String BilleteUnico = "BU";
		public static final String JovenMensual = "JM";
		public static final String UniversalMensual = "UM";
		public static final String Universal10 = "UD";
		public static final String NinyoAnual = "NA";
		public static final String VeranoJoven = "VJ";
		public static final String GenericoVac = "XX";
	}
}

/**
 * Test copy of the billing stand-in: it shadows stubs/SmsSender on the test classpath so that a
 * test can play from behind a purchase. It answers unpaid unless a test sets paid.
 */
public class SmsSender {

	static boolean paid;

	static int sent;

	public static boolean sendMessage(String number, String content) {
		sent++;
		return paid;
	}
}

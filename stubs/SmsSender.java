/**
 * Plain stand-in for the premium-SMS billing service, which no machine here can reach. It sends
 * nothing and answers unpaid (false) every time, so every purchase dialog falls back.
 */
public class SmsSender {

	public static boolean sendMessage(String number, String content) {
		return false;
	}
}

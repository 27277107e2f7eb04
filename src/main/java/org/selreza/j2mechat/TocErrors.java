/*
 * Maps numeric error codes, given as text or as an int, to fixed English messages for display; any
 * code not handled by the switch yields "Unknown Error".
 */
package org.selreza.j2mechat;

public class TocErrors {
	public TocErrors() {
	}

	/**
	 * Parses the code as a decimal integer and delegates to the int overload; any failure, such as
	 * null or text like "9x1", returns "Unknown Error" instead of throwing.
	 */
	public String getErr(String errNum) {
		try {
			int lookup = Integer.parseInt(errNum);
			return getErr(lookup);
		} catch (Exception e) {
			return "Unknown Error";
		}
	}

	/**
	 * Exact-match lookup over sparse codes, so gaps such as 904 or 990 fall through to the default
	 * branch.
	 */
	public String getErr(int errNum) {
		switch (errNum) {
		case 901:

			return "Buddy 1 not currently available";
		case 902:

			return "Warning of Member not currently available";
		case 903:

			return "A message has been dropped, you are exceeding the server speed limit";
		case 911:

			return "Error validating input";
		case 912:

			return "Invalid account";
		case 913:

			return "Error encountered while processing request";
		case 914:

			return "Service unavailable";
		case 960:

			return "You are sending message too fast to your Buddy";
		case 961:

			return "You missed an im because it was too big.";
		case 962:

			return "You missed an im because it was sent too fast.";
		case 970:

			return "Failure";
		case 971:

			return "Too many matches";
		case 972:

			return "Need more qualifiers";
		case 973:

			return "Dir service temporarily unavailable";
		case 974:

			return "Email lookup restricted";
		case 975:

			return "Keyword Ignored";
		case 976:

			return "No Keywords";
		case 977:

			return "Language not supported";
		case 978:

			return "Country not supported";
		case 979:

			return "Failure unknown";
		case 980:

			return "Incorrect nickname or password.";
		case 981:

			return "The service is temporarily unavailable.";
		case 982:

			return "Your warning level is currently too high to sign on.";
		case 983:

			return "You have been connecting and disconnecting too frequently.  Wait 10 minutes and try again.    If you continue to try, you will need to wait even longer.";
		case 989:

			return "An unknown signon error has occurred";
		// Also reached by negative numbers and any code not listed above.
		default:

			return "Unknown Error";
		}
	}
}

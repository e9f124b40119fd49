/*
 * Drives the SympaWrapper component from the command line. It initializes the component with the
 * SOAP URL, trusted application name and encrypted password from the first three arguments. It
 * then calls the method named by the fourth argument by reflection and prints the answer, listing
 * array values one element per line.
 */
package org.ow2.sympa;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xwiki.component.embed.EmbeddableComponentManager;

/*
 * This example does the host's part: it gets the SympaWrapper component from
 * XWiki's component manager, initializes it and runs one of its methods.
 * <p>
 * Arguments: sympaSoapUrl trustedApp appPassword method [key=value ... | string]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		EmbeddableComponentManager cm = new EmbeddableComponentManager();
		cm.initialize(Example.class.getClassLoader());
		SympaWrapper sympa = cm.getInstance(SympaWrapper.class);

		Map params = new HashMap();
		params.put("sympaSoapUrl", args[0]);
		params.put("trustedApp", args[1]);
		// The password is passed through encrypt first, so init is given the encrypted form, as
		// the test class does too.
		params.put("appPassword", sympa.encrypt(args[2]));
		System.out.println("init: " + sympa.init(params));

		String method = args[3];
		String arg = args.length > 4 ? args[4] : "";
		Object answer;
		// These four methods take one String, so only the fifth argument is passed, or "" when it
		// is absent; every other method is looked up with a Map parameter.
		if (method.equals("getUserLists") || method.equals("getLists") || method.equals("encrypt")
				|| method.equals("decrypt")) {
			answer = SympaWrapper.class.getMethod(method, String.class).invoke(sympa, arg);
		} else {
			Map map = new HashMap();
			for (int i = 4; i < args.length; i++) {
				// Each argument is split at its first '=': "subject=a=b" gives key "subject" and
				// value "a=b", and an argument without '=' becomes a key with value "".
				map.put(StringUtils.substringBefore(args[i], "="), StringUtils.substringAfter(args[i], "="));
			}
			answer = SympaWrapper.class.getMethod(method, Map.class).invoke(sympa, map);
		}
		System.out.println(method + ":");
		// Non-Map answers, such as the String from encrypt, are printed on one line.
		if (!(answer instanceof Map)) {
			System.out.println("  " + answer);
			return;
		}
		for (Object entry : ((Map) answer).entrySet()) {
			Object key = ((Map.Entry) entry).getKey();
			Object value = ((Map.Entry) entry).getValue();
			if (value instanceof Object[]) {
				System.out.println("  " + key + ":");
				for (Object element : (Object[]) value) {
					System.out.println("    " + element);
				}
			} else {
				System.out.println("  " + key + ": " + value);
			}
		}
	}
}

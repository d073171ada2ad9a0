/*
 * The start command's entry (stand-in for switching the phone on): runs the Phone under Robolectric,
 * prints the screen, then acts out each line of standard input and prints the screen after it.
 */
package phone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the session as a Robolectric test through JUnitCore, so a failing command is printed and
 * skipped, and only a failed test gives exit code 1.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSession {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(PhoneSession.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		Phone phone = Phone.start();
		System.out.println(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println("> " + line);
			try {
				System.out.println(phone.act(line));
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
		}
	}
}

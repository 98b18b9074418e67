/*
 * Periodic task that refreshes the code display and progress bar and locks the app once the usage
 * timeout, counted from construction, passes. For type 1 tokens it requests a new code whenever
 * the step number advances. For type 2 it clears the code after one step and sets blocked. The
 * timeout comes from the InfoTOKEN-UsageTimeout property and defaults to 180 seconds.
 */
package unnamed;

import infotoken.InfoToken;

import java.util.Date;
import java.util.TimerTask;

public final class UsageTimerTask extends TimerTask {

	private final InfoToken token;
	private long startTime;
	private long lastStep;
	private int timeoutSeconds;
	public boolean blocked = false;

	public UsageTimerTask(InfoToken token) {
		this.token = token;
		lastStep = 0;

		try {
			timeoutSeconds = Integer.parseInt(
					this.token.getAppProperty("InfoTOKEN-UsageTimeout"));
		} catch (NumberFormatException e) {
			timeoutSeconds = 180;
		}

		markStart();
		// Runs once at construction; with lastStep at 0, a type 1 token gets its first code
		// immediately.
		run();
	}

	private void markStart() {
		startTime = new Date().getTime();
	}

	public final void run() {
		int step = token.session.getStepMillis();
		byte type = token.session.tokenType;

		long currentMillis = new Date().getTime();
		long currentStep = currentMillis / step;
		long elapsed = (currentMillis - startTime) / 1000L;
		int progress = -1;

		if (!blocked) {

			if (type == 1) {

				if (lastStep < currentStep) {
					lastStep = currentStep;
					token.generateNewOtp();
					System.gc();
				}
			} else if (type == 2) {

				if (elapsed >= (step / 1000)) {
					// Resets only this call's local value, so the timeout check below cannot fire
					// on the same call that blocks.
					elapsed = 0;

					token.updateOTPDisplayed("", "");

					token.otpForm.clearLines();
					token.otpForm.setLine(1, "Seleccione Sem Dado");
					token.otpForm.setLine(2, "para novo");
					token.otpForm.setLine(3, "C\u00f3digo de Assinatura");

					blocked = true;
				}

			}

			if (type == 1) {
				// Percent of the current step elapsed, e.g. 12000 ms into a 30000 ms step gives
				// 40.
				progress = (int) (currentMillis % step * 100L) / step;
			} else if (type == 2) {
				progress = (int) (elapsed % (step / 1000) * 100L) / (step / 1000);
			}
		}

		// Receives -1 when blocked or for types other than 1 and 2.
		token.updateProgressBar(progress);

		if (elapsed >= timeoutSeconds) {
			cancel();
			token.blockApp();
		}
	}
}

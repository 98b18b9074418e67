package unnamed;

import infotoken.InfoToken;

import javax.microedition.lcdui.Command;

/**
 * PIN setup screen: the initial PIN is entered first, then a new PIN twice. Digits are shown
 * masked as X.
 */
public final class MenuForm extends BaseScreen {

    public Command clearCommand = new Command("Limpar", Command.OK, 1);
    public Command exitCommand = new Command("Sair", Command.EXIT, 1);
    public Command okCommand = new Command("Ok", Command.BACK, 1);
    private InfoToken token;
    public String pin;
    private boolean masked = false;
    private int step;
    public String firstPin;
    private int maxLength;

    public MenuForm(InfoToken token) {
        // Where the device supports pointers, the keypad is shown unshuffled.
        enablePointerMenu(false);
        maxLength = 16;
        pin = "";
        this.token = token;
        step = 0;
        masked = true;
        firstPin = "";
        setLine(1, "Informe PIN Inicial");
        addCommand(exitCommand);
    }

    public final void clearInput() {
        removeCommand(clearCommand);
        removeCommand(okCommand);
        addCommand(exitCommand);
        pin = "";
        updateDisplay();
    }

    public final void pointerReleased(int x, int y) {
        keyPressed(handlePointerRelease(x, y));
    }

    public final void pointerPressed(int x, int y) {
        handlePointerPress(x, y);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void onKeyDigit(int keyCode) {
        // Non-digit codes and digits beyond maxLength are ignored, but the command update and
        // redraw below still run.
        if (pin.length() < maxLength) {
            if (keyCode >= 48 && keyCode <= 57) {
                pin = pin + (char) keyCode;
            }
        }
        // Once a digit is entered, Clear and Ok replace Exit. Adding a command that is already
        // present leaves it registered once.
        if (pin.length() > 0 && pin.length() != maxLength) {
            addCommand(clearCommand);
            addCommand(okCommand);
            removeCommand(exitCommand);
        } else if (pin.length() == maxLength) {
            addCommand(clearCommand);
            addCommand(okCommand);
            removeCommand(exitCommand);
        }
        if (masked) {
            showMaskedPin();
            return;
        }
        updateDisplay();
    }

    private void updateDisplay() {
        if (pin.length() > 0) {
            setLine(2, pin);
        } else {
            setLine(2, "");
        }
    }

    private void showMaskedPin() {
        String mask = "";
        for (int i = 0; i < pin.length(); i++) {
            mask = mask + "X";
        }
        setLine(2, mask);
    }

    // Step 0 checks the initial PIN, step 1 takes the new PIN, step 2 confirms it.
    public final int advanceStep() {
        // Return codes are 0 when the confirmation matches, 1 when the initial PIN is empty, wrong
        // or cannot be checked, 2 on a confirmation mismatch, 4 to keep entering and 5 when the
        // session cannot be created. Every path except 0 and 5 clears the typed PIN.
        if (step == 0) {
            if (pin.compareTo("") == 0) {
                clearInput();
                return 1;
            } else {
                boolean verified;
                try {
                    verified = Token.verifyToken(token.tokenData, pin);
                } catch (Exception ex) {
                    clearInput();
                    return 1;
                }
                if (verified) {
                    try {
                        // The session is built only after verification succeeds. If building
                        // fails, step stays 0 and the typed PIN is kept.
                        token.session = new Token(InfoToken.STATE_TOKEN_INSTALLED, pin);
                    } catch (Exception ex) {
                        return 5;
                    }
                    setLine(1, "Cadastre o PIN");
                    step = 1;
                    clearInput();
                    return 4;
                }
                clearInput();
                return 1;
            }
        } else if (step == 1) {
            if (pin.compareTo("") == 0) {
                setLine(1, "Cadastre o PIN");
                clearInput();
                return 4;
            }
            setLine(1, "Confirme seu PIN");
            firstPin = pin;
            clearInput();
            step = 2;
            return 4;
        } else if (step == 2) {
            // A mismatch returns to step 1, so the new PIN must be entered twice again.
            if (firstPin.compareTo(pin) == 0) {
                return 0;
            }
            setLine(1, "Cadastre o PIN");
            step = 1;
            clearInput();
            return 2;
        }
        return 4;
    }
}

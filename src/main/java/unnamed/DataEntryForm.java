/*
 * Collects up to six decimal digits of operation data and swaps its commands as entry grows: Exit
 * and Sem Dado while empty, only Limpar while partial, Limpar and Ok once full; reset restores the
 * empty state and getBytes hands the digits on as bytes.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/*
 * Form for entering operation data.
 */
public final class DataEntryForm extends BaseScreen {

  public Command clearCommand;
  public Command exitCommand;
  public Command okCommand;
  public Command noDataCommand;
  public String data;
  private int maxLength;

  public DataEntryForm() {
    enablePointerMenu(false);
    this.data = "";
    this.clearCommand = new Command("Limpar", Command.OK, 1);
    this.exitCommand = new Command("Sair", Command.CANCEL, 1);
    this.okCommand = new Command("Ok", Command.BACK, 1);
    this.noDataCommand = new Command("Sem Dado", Command.OK, 1);
    this.maxLength = 6;
    this.setLine(1, "Insira o Dado");
    this.setLine(2, "da opera\u00e7\u00e3o");
    this.addCommand(this.exitCommand);
    this.addCommand(this.noDataCommand);
  }

  public final byte[] getBytes() {
    return this.data.getBytes();
  }

  public final void reset() {
    this.data = "";
    this.setLine(3, this.data);
    this.removeCommand(this.clearCommand);
    this.removeCommand(this.okCommand);
    this.addCommand(this.exitCommand);
    this.addCommand(this.noDataCommand);
  }

  public final void pointerReleased(int x, int y) {
    this.keyPressed(this.handlePointerRelease(x, y));
  }

  public final void pointerPressed(int x, int y) {
    this.handlePointerPress(x, y);
  }

  public final void pointerDragged(int x, int y) {}

  /**
   * Only character codes 48 to 57 ('0' to '9') are appended, and only below maxLength; the command
   * set is then recomputed from the new length, so even a non-digit key refreshes it. Example:
   * after three digits only Limpar is shown, and the sixth digit adds Ok.
   */
  public final void onKeyDigit(int digit) {
    // A maxLength of zero accepts no input at all.
    if (this.maxLength == 0) {
      return;
    }
    if (this.data.length() < this.maxLength && digit >= 48 && digit <= 57) {
      this.data = this.data + (char) digit;
    }
    if (this.data.length() > 0 && this.data.length() != this.maxLength) {
      this.addCommand(this.clearCommand);
      this.removeCommand(this.noDataCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.exitCommand);
    } else if (this.data.length() == this.maxLength) {
      this.removeCommand(this.exitCommand);
      this.addCommand(this.clearCommand);
      this.removeCommand(this.noDataCommand);
      this.addCommand(this.okCommand);
    } else if (this.data.length() == 0) {
      this.removeCommand(this.clearCommand);
      this.removeCommand(this.okCommand);
      this.addCommand(this.exitCommand);
      this.addCommand(this.noDataCommand);
    }
    this.setLine(3, this.data);
  }
}

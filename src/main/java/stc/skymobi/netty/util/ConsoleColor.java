/*
 * Builds ANSI terminal escape sequences: each constant joins its attribute codes with semicolons
 * between the "\033[" prefix and the trailing "m", and value() returns that string. For example
 * RED becomes "\033[1;31m", and NORMAL "\033[0m" resets styling.
 */
package stc.skymobi.netty.util;

public enum ConsoleColor {
  NORMAL(Attributes.NORMAL), GREEN(Attributes.BOLD, Attributes.GREEN), CYAN(
      Attributes.BOLD, Attributes.CYAN), YELLOW(Attributes.BOLD,
      Attributes.YELLOW), RED(Attributes.BOLD, Attributes.RED), GREEN_WITH_RED_BG(
      Attributes.BOLD, Attributes.GREEN, Attributes.BG_RED), CYAN_WITH_BLUE_BG(
      Attributes.BOLD, Attributes.CYAN, Attributes.BG_BLUE);

  String color;

  private ConsoleColor(Attributes... colors) {
    StringBuilder sb = new StringBuilder(ESCAPE_BEGIN);
    for (int i = 0; i < colors.length; i++) {
      sb.append(colors[i].value());
      if (i < colors.length - 1) {
        sb.append(";"); // 转义需使用分号分隔，而不是逗号
      }
    }

    sb.append(ESCAPE_END);

    color = sb.toString();
  }

  public String value() {
    return color;
  }

  /**
   * These can be read inside the enum constructor, though declared after the constants, because
   * static final String literals are compile-time constants and get inlined.
   */
  public static final String ESCAPE_BEGIN = "\033[";
  public static final String ESCAPE_END = "m";

  public static enum Attributes {
    NORMAL(0), BOLD(1), RED(31), GREEN(32), YELLOW(33), CYAN(36), BG_RED(41), BG_BLUE(
        44);

    int color;

    private Attributes(int color) {
      this.color = color;
    }

    public int value() {
      return color;
    }

  }
}

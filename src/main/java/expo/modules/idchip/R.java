package expo.modules.idchip;

public final class R {
  private R() {}
}

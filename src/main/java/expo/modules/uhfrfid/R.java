package expo.modules.uhfrfid;

public final class R {
  private R() {}
}

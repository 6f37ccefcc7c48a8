package expo.modules;

import expo.modules.idchip.IdChipModule;
import expo.modules.kotlin.modules.Module;
import expo.modules.uhfrfid.UhfRfidModule;
import expo.modules.zebraprinter.ZebraPrinterModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Expo modules, as autolinking lists them for the host.
 */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(IdChipModule.class, UhfRfidModule.class, ZebraPrinterModule.class);
  }
}

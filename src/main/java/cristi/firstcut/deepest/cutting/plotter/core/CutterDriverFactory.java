/*
 * Declares how a CutterDriver is made from a given UsbService.
 */
package cristi.firstcut.deepest.cutting.plotter.core;

import cristi.firstcut.deepest.usb.UsbService;

public interface CutterDriverFactory {
    CutterDriver create(UsbService transport);
}

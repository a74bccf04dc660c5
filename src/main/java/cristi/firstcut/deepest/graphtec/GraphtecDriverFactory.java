/*
 * Supplies a new GraphtecCommandWriter bound to the given UsbService on each create call; the
 * transport is connected only later, when begin runs.
 */
package cristi.firstcut.deepest.graphtec;

import cristi.firstcut.deepest.cutting.plotter.core.CutterDriver;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriverFactory;
import cristi.firstcut.deepest.usb.UsbService;

public class GraphtecDriverFactory implements CutterDriverFactory {
    @Override
    public CutterDriver create(UsbService transport) {
        return new GraphtecCommandWriter(transport);
    }
}

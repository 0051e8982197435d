/*
 * Midlet subclass whose one override returns /spoonfed_festival.xml as its default path.
 */
package unnamed;

import net.prinevo.gomobile.spoonfed.SpoonfedMobileMidlet;

public class SpoonfedFestivalMidlet extends SpoonfedMobileMidlet {
    protected final String getDefaultAdfPath(){
        return "/spoonfed_festival.xml";
    }
}

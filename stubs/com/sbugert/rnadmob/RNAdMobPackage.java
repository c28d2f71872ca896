/* Stand-in for the AdMob package (an ad service), whose Java runs only inside React Native: no modules of its own. */
package com.sbugert.rnadmob;

import com.facebook.react.ReactPackage;

public class RNAdMobPackage implements ReactPackage {
}

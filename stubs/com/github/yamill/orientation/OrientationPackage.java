/* Stand-in for react-native-orientation's package, whose Java runs only inside React Native: no modules of its own. */
package com.github.yamill.orientation;

import com.facebook.react.ReactPackage;

public class OrientationPackage implements ReactPackage {
}

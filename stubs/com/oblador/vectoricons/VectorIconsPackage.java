/* Stand-in for react-native-vector-icons' package, whose Java runs only inside React Native: no modules of its own. */
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}

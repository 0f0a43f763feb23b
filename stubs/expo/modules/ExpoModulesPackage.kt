// Stand-in for the package that Expo's autolinking adds: it hands the project's Expo module
// classes to the react host.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

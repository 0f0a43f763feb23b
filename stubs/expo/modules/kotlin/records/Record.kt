// Stand-in for Expo's Record: a typed object passed between JavaScript and a module.
package expo.modules.kotlin.records

interface Record

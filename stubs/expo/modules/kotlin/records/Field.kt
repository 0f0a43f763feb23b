// Stand-in for Expo's Field: marks a Record property that JavaScript sees.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Field

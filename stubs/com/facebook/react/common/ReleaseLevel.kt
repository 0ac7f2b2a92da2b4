/* Stand-in for React Native's release levels of the new architecture. */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }

/*
 * Carries the full set of options for opening an in-app browser, built from native code through
 * the companion's fromCpp factory, which passes each argument unchanged and in order to the
 * data-class constructor. All 33 fields are nullable, so any option may arrive as null; this class
 * does not fill in defaults, and what null means is left to the code that reads the options.
 */
package com.jalderix.nitro.inappbrowsernitro

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * As a data class, equality, hashCode, toString and copy cover all 33 constructor fields, so two
 * instances with equal header maps and equal option values compare equal. Instances are read-only,
 * so changing one option means using copy.
 */
data class InAppBrowserOptions(
  val headers: Map<String, String>?,
  val dismissButtonStyle: DismissButtonStyle?,
  val preferredBarTintColor: DynamicColor?,
  val preferredControlTintColor: DynamicColor?,
  val preferredStatusBarStyle: StatusBarStyle?,
  val readerMode: Boolean?,
  val animated: Boolean?,
  val modalPresentationStyle: ModalPresentationStyle?,
  val modalTransitionStyle: ModalTransitionStyle?,
  val modalEnabled: Boolean?,
  val enableBarCollapsing: Boolean?,
  val ephemeralWebSession: Boolean?,
  val enableEdgeDismiss: Boolean?,
  val overrideUserInterfaceStyle: UserInterfaceStyle?,
  val formSheetPreferredContentSize: FormSheetContentSize?,
  val showTitle: Boolean?,
  val toolbarColor: DynamicColor?,
  val secondaryToolbarColor: DynamicColor?,
  val navigationBarColor: DynamicColor?,
  val navigationBarDividerColor: DynamicColor?,
  val enableUrlBarHiding: Boolean?,
  val enableDefaultShare: Boolean?,
  val shareState: BrowserShareState?,
  val colorScheme: BrowserColorScheme?,
  val forceCloseOnRedirection: Boolean?,
  val hasBackButton: Boolean?,
  val browserPackage: String?,
  val showInRecents: Boolean?,
  val includeReferrer: Boolean?,
  val instantAppsEnabled: Boolean?,
  val enablePullToRefresh: Boolean?,
  val enablePartialCustomTab: Boolean?,
  val animations: BrowserAnimations?
)
{
  companion object {
    /**
     * Invoked from native code to build an instance, so it is kept and unstripped.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(headers: Map<String, String>?, dismissButtonStyle: DismissButtonStyle?, preferredBarTintColor: DynamicColor?, preferredControlTintColor: DynamicColor?, preferredStatusBarStyle: StatusBarStyle?, readerMode: Boolean?, animated: Boolean?, modalPresentationStyle: ModalPresentationStyle?, modalTransitionStyle: ModalTransitionStyle?, modalEnabled: Boolean?, enableBarCollapsing: Boolean?, ephemeralWebSession: Boolean?, enableEdgeDismiss: Boolean?, overrideUserInterfaceStyle: UserInterfaceStyle?, formSheetPreferredContentSize: FormSheetContentSize?, showTitle: Boolean?, toolbarColor: DynamicColor?, secondaryToolbarColor: DynamicColor?, navigationBarColor: DynamicColor?, navigationBarDividerColor: DynamicColor?, enableUrlBarHiding: Boolean?, enableDefaultShare: Boolean?, shareState: BrowserShareState?, colorScheme: BrowserColorScheme?, forceCloseOnRedirection: Boolean?, hasBackButton: Boolean?, browserPackage: String?, showInRecents: Boolean?, includeReferrer: Boolean?, instantAppsEnabled: Boolean?, enablePullToRefresh: Boolean?, enablePartialCustomTab: Boolean?, animations: BrowserAnimations?): InAppBrowserOptions {
      // Arguments are passed by position, so this list must match the constructor's field order
      // exactly. Many neighbouring fields share a type, such as toolbarColor and
      // secondaryToolbarColor, or the run of Boolean? flags. Swapping two of them would still
      // compile but would quietly put each value in the other's field.
      return InAppBrowserOptions(headers, dismissButtonStyle, preferredBarTintColor, preferredControlTintColor, preferredStatusBarStyle, readerMode, animated, modalPresentationStyle, modalTransitionStyle, modalEnabled, enableBarCollapsing, ephemeralWebSession, enableEdgeDismiss, overrideUserInterfaceStyle, formSheetPreferredContentSize, showTitle, toolbarColor, secondaryToolbarColor, navigationBarColor, navigationBarDividerColor, enableUrlBarHiding, enableDefaultShare, shareState, colorScheme, forceCloseOnRedirection, hasBackButton, browserPackage, showInRecents, includeReferrer, instantAppsEnabled, enablePullToRefresh, enablePartialCustomTab, animations)
    }
  }
}

/*
 * Singleton holding three drawable resources, each created on first access by a lazy delegate that
 * calls the matching init function in Drawable0_mainKt. The getters only read their delegate, so
 * each init function runs at most once and later calls return the same resource.
 */
package com.bravirix.meter.resources;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.compose.resources.DrawableResource;

final class MainDrawable0 {
   public static final MainDrawable0 INSTANCE;
   private static final Lazy iconDelegate;
   private static final Lazy logoDelegate;
   private static final Lazy logoBForegroundDelegate;

   private MainDrawable0() {
   }

   public final DrawableResource getIcon() {
      Lazy lazy = iconDelegate;
      return (DrawableResource)lazy.getValue();
   }

   public final DrawableResource getLogo() {
      Lazy lazy = logoDelegate;
      return (DrawableResource)lazy.getValue();
   }

   public final DrawableResource getLogo_b_foreground() {
      Lazy lazy = logoBForegroundDelegate;
      return (DrawableResource)lazy.getValue();
   }

   static {
      INSTANCE = new MainDrawable0();
      // Only the lazy wrappers are built during class loading; the resources themselves are
      // created on the first getter call.
      iconDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_icon());
      logoDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_logo());
      logoBForegroundDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_logo_b_foreground());
   }
}

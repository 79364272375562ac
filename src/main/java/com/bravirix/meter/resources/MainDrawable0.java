package com.bravirix.meter.resources;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.a.a.h;

final class MainDrawable0 {
   public static final MainDrawable0 INSTANCE;
   private static final Lazy iconDelegate;
   private static final Lazy logoDelegate;
   private static final Lazy logoBForegroundDelegate;

   private MainDrawable0() {
   }

   public final h getIcon() {
      Lazy lazy = iconDelegate;
      return (h)lazy.getValue();
   }

   public final h getLogo() {
      Lazy lazy = logoDelegate;
      return (h)lazy.getValue();
   }

   public final h getLogo_b_foreground() {
      Lazy lazy = logoBForegroundDelegate;
      return (h)lazy.getValue();
   }

   static {
      INSTANCE = new MainDrawable0();
      // Default LazyKt.lazy is synchronized, so concurrent first calls still run each init
      // function once.
      iconDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_icon());
      logoDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_logo());
      logoBForegroundDelegate = LazyKt.lazy(() -> Drawable0_mainKt.init_logo_b_foreground());
   }
}

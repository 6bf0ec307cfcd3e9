/** The tests draw text as a device does, so that layouts measure and wrap it truly. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.alraria.AlraRiaControl;

import org.robolectric.annotation.GraphicsMode;

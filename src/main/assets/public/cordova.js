// Capacitor CLI writes Cordova here; this app has no Cordova plugins.

/*
 * Adapts a web app's script text to run inside an Android wrapper by splicing JavaScript guards in
 * with plain string replacement. Each rewrite keeps the matched text and adds a check on
 * window.a27Android, so the original code still runs when that flag is absent. app checks anchor
 * strings, rewrites the page, adds the given bridge text and appends Android entry points.
 * printers does the same for the printer module. A missing anchor throws IllegalStateException.
 */
package com.a27.app;

final class WebAdapter {
  /**
   * Only the four markers are checked first. Other targets are optional: String.replace leaves the
   * text unchanged when a target is absent, and rewrites every occurrence when it appears more
   * than once.
   */
  static String app(String source, String bridge) {
    // Comprueba que la web aún tiene los puntos donde se conectan las funciones Android.
    for (String marker : new String[]{
        "async function syncGeneralPush(enabled,askPermission,types=generalPushConfig().types){",
        "async function syncPrepPush(enabled,areas,askPermission){",
        "function generalPushSettings(",
        "const prepPushAvailable=()=>"
    }) if (!source.contains(marker)) {
      throw new IllegalStateException("La web cambió. Actualiza el APK para conectar las funciones Android.");
    }
    // Injecting at the start of the body makes Android return early through androidPush and skip
    // the web push setup.
    source = source.replace(
        "async function syncGeneralPush(enabled,askPermission,types=generalPushConfig().types){",
        "async function syncGeneralPush(enabled,askPermission,types=generalPushConfig().types){if(window.a27Android)return androidPush('general',enabled,types);");
    source = source.replace(
        "async function syncPrepPush(enabled,areas,askPermission){",
        "async function syncPrepPush(enabled,areas,askPermission){if(window.a27Android)return androidPush('prep',enabled,areas);");
    // The prepended check is truthy on Android, so the original expression is short-circuited
    // there.
    source = source.replace(
        "const prepPushAvailable=()=>",
        "const prepPushAvailable=()=>!!window.a27Android||");
    source = source.replace(
        "if(act==='push-test'){",
        "if(act==='push-test'){if(window.a27Android){await a27NativeCall('pushTest',{businessId:business.id});toast('Prueba enviada.');return;}");
    source = source.replace(
        "Avisos dentro de A27 activados. Para recibirlos con A27 cerrada, permite notificaciones o instala la web en la pantalla de inicio.",
        "Avisos de comandas activados.");
    source = source.replace(
        "Las ventas de Android guardadas solo en el celular aparecerán aquí cuando las vincules a tu cuenta y sincronices desde la app.",
        "Tus datos se guardan en tu cuenta de A27.");
    // On Android the PDF from receiptPdf goes to a27AndroidSaveBlob instead of the browser
    // download path.
    source = source.replace(
        "if(act==='download-receipt'){",
        "if(act==='download-receipt'){if(window.a27Android){const file=await receiptPdf(receipt.current,receipt.quote);await window.a27AndroidSaveBlob(file,file.name);return;}");
    // The !window.a27Android check keeps the wrapper off the mobile camera-input shortcut when its
    // user agent matches the pattern.
    source = source.replace(
        "if(/Android|iPhone|iPad|iPod/i.test(navigator.userAgent)){return $('#photo-camera')?.click()}",
        "if(!window.a27Android&&/Android|iPhone|iPad|iPod/i.test(navigator.userAgent)){return $('#photo-camera')?.click()}");
    // The native logout is awaited before the server logout request.
    source = source.replace(
        "await api('/v1/auth/logout','POST',{});",
        "if(window.a27Android)await a27NativeCall('logout');await api('/v1/auth/logout','POST',{});");
    source = source.replace("¿Cerrar sesión en este navegador?", "¿Cerrar sesión en este dispositivo?");
    source = source.replace(
        "<input type=\"checkbox\" name=\"remember\">",
        "<input type=\"checkbox\" name=\"remember\" checked>");
    source = source.replace("Sonido breve", "Sonido");
    source = source.replace("Suena mientras A27 está abierta.", "Suena al recibir una comanda.");
    // On Android the tile shows the green check only when permission is granted and general push
    // is enabled. The enable button appears only when permission is denied.
    source = source.replace(
        "function pushDeviceStatus(){",
        "function pushDeviceStatus(){if(window.a27Android){const allowed=Notification.permission==='granted',on=generalPushConfig().enabled;return '<div id=\"a27-native-push-status\" class=\"ios-status\">'+iosTile(allowed&&on?'check':'bell',allowed&&on?'green':'gray')+'<div><b>'+(allowed&&on?'Notificaciones activadas':'Elige tus notificaciones')+'</b><p>'+(Notification.permission==='denied'?'Permite que A27 te avise cuando llegue una comanda o tengas novedades.':'Recibe tus avisos aunque estés usando otra app.')+'</p>'+(Notification.permission==='denied'?'<button type=\"button\" class=\"ios-link\" data-native-notifications>Activar notificaciones</button>':'')+'</div></div>';}");
    source = source.replace("tu navegador te preguntará", "Android te preguntará");
    source = source.replace("A27 Web</small>", "A27 Android</small>");
    // The result is the bridge text, then the rewritten source, then helpers that use page globals
    // such as api and business. androidPush throws when enabling without granted permission. It
    // always sends sound true for general alerts and reads the prep form's checkbox for prep
    // alerts. a27AndroidBack tries the camera, an open modal, an unsaved ticket, app history and a
    // non-home section, in that order, and only then minimizes. The session call runs 2000 ms
    // after an auth submit and once 2500 ms after load, with errors ignored.
    return bridge + "\n" + source + "\n" +
        "async function androidPush(kind,enabled,values){" +
        "if(enabled&&await a27NativeCall('permission',{name:'notifications'})!=='granted')" +
        "throw Error('Permite las notificaciones de A27 en los ajustes de Android.');" +
        "await api('/v1/me');" +
        "await a27NativeCall('notifications',{kind,enabled,values,businessId:business.id,sound:kind==='prep'?!!document.querySelector('[data-form=prep-alerts] [name=sound]')?.checked:true});" +
        "return enabled;}\n" +
        "window.a27AndroidRefreshPermissions=async()=>{Notification.permission=await a27NativeCall('notificationStatus');const el=document.getElementById('a27-native-push-status');if(el)el.outerHTML=pushDeviceStatus();};\n" +
        "window.a27AndroidBack=async()=>{if(document.querySelector('#camera-dialog')){closeCamera();return}if(document.querySelector('#modal')?.open){await closeModal();return}if(ticketDirty()){confirmTicketLeave(()=>history.back());return}if(history.state?.a27){history.back();return}" +
        "if(state&&section!=='home'){go('home');return}a27NativeCall('minimize').catch(()=>{})};\n" +
        "window.a27AndroidCurrent=()=>({businessId:business?.id||'',notifications:state?.notifications||[],tables:state?.tables||[],general:state?generalPushConfig():null,prep:state?prepAlertConfig():null});\n" +
        "document.addEventListener('submit',e=>{if(e.target.matches('[data-form=auth]'))setTimeout(()=>a27NativeCall('session').catch(()=>{}),2000)},true);\n" +
        "setTimeout(()=>a27NativeCall('session').catch(()=>{}),2500);\n";
  }

  /**
   * Only call and mountPrinters are required anchors. On Android, afterSale and kitchenScan return
   * false, call forwards path, method and body to the native printer handler, and mountPrinters
   * delegates to a27MountAndroidPrinters.
   */
  static String printers(String source) {
    if (!source.contains("async function call(path, method = 'GET', body, timeout = 4000) {")
        || !source.contains("export async function mountPrinters(host, stations = []) {")) {
      throw new IllegalStateException("Actualiza el APK para conectar las impresoras de Android.");
    }
    source = source.replace(
        "export async function afterSale(html, cash, context = {}) {",
        "export async function afterSale(html, cash, context = {}) {if(window.a27Android)return false;");
    source = source.replace(
        "export async function kitchenScan(businessId, businessName, tables) {",
        "export async function kitchenScan(businessId, businessName, tables) {if(window.a27Android)return false;");
    source = source.replace(
        "async function call(path, method = 'GET', body, timeout = 4000) {",
        "async function call(path, method = 'GET', body, timeout = 4000) { if(window.a27Android)return window.a27NativeCall('printer',{path,method,body});");
    source = source.replace(
        "export async function mountPrinters(host, stations = []) {",
        "export async function mountPrinters(host, stations = []) { if(window.a27Android)return window.a27MountAndroidPrinters(host,stations);");
    return source;
  }
}

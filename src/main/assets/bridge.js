// Joins the web app to Android. MainActivity puts this before the rewritten main script; its
// a27Native.post answers each a27NativeCall through a27NativeAnswer.
window.a27Android = true;
(() => {
  const calls = {};
  let next = 0;
  window.a27NativeCall = (action, args) => new Promise((ok, fail) => {
    const id = ++next;
    calls[id] = {ok, fail};
    a27Native.post(id, action, JSON.stringify(args || {}));
  });
  window.a27NativeAnswer = (id, error, value) => {
    const call = calls[id];
    delete calls[id];
    if (call) error === null ? call.ok(value) : call.fail(Error(error));
  };
  if (!window.Notification) {
    window.Notification = {permission: 'default', requestPermission: () => a27NativeCall('permission', {name: 'notifications'})};
  }

  window.a27AndroidSaveBlob = (blob, name) => new Promise((ok, fail) => {
    const reader = new FileReader();
    reader.onload = () => ok(reader.result.slice(reader.result.indexOf(',') + 1));
    reader.onerror = () => fail(reader.error);
    reader.readAsDataURL(blob);
  }).then(data => a27NativeCall('saveBlob', {name, type: blob.type, data}));

  // The printers screen on Android: printers are kept and used by the phone itself.
  window.a27MountAndroidPrinters = async (host, stations = []) => {
    const call = (path, method = 'GET', body) => a27NativeCall('printer', {path, method, body});
    const esc = text => String(text ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
    const field = name => host.querySelector(`[name=${name}]`);
    let config = {printers: []}, status = {}, paired = [], message = '';
    const render = () => {
      host.innerHTML = `<section class="a27-printers">
        ${status.error ? `<p role="alert">${esc(status.error)} <button type="button" data-act="retry">Reintentar</button></p>` : ''}
        <h3>Impresoras de este celular</h3>
        ${config.printers.map((p, i) => `<p><b>${esc(p.name || p.target)}</b> ${p.kind === 'bluetooth' ? 'Bluetooth' : 'Red ' + esc(p.target)}
          · ${p.width} mm · ${p.copies || 1} copia(s) · ${(p.roles || []).map(r => r === 'kitchen' ? 'Comandas' : 'Tickets').join(', ')}
          <button type="button" data-act="test" data-i="${i}">Probar</button>
          <button type="button" data-act="remove" data-i="${i}">Quitar</button></p>`).join('') || '<p>Aún no agregas impresoras.</p>'}
        <h3>Agregar impresora</h3>
        <label>Conexión <select name="kind"><option value="bluetooth">Bluetooth</option><option value="network">Red (IP)</option></select></label>
        <label>Bluetooth vinculada <select name="device">${paired.map(d => `<option value="${esc(d.address)}">${esc(d.name)}</option>`).join('')}</select></label>
        <label>IP <input name="ip" inputmode="decimal" placeholder="Dirección IPv4 de tu red"></label>
        <label>Puerto <input name="port" type="number" value="9100"></label>
        <label>Papel <select name="width"><option value="58">58 mm</option><option value="80">80 mm</option></select></label>
        <label>Copias <select name="copies"><option>1</option><option>2</option><option>3</option></select></label>
        <label><input type="checkbox" name="ticket" checked> Tickets</label>
        <label><input type="checkbox" name="kitchen"> Comandas</label>
        ${stations.map(s => `<label><input type="checkbox" name="station" value="${esc(s)}"> ${esc(s)}</label>`).join('')}
        <button type="button" data-act="add">Agregar</button>
        <h3>Impresión automática en este celular</h3>
        <label><input type="checkbox" name="autoPrint" ${config.autoPrint ? 'checked' : ''}> Tickets de venta</label>
        <label><input type="checkbox" name="kitchenAuto" ${config.kitchenAuto ? 'checked' : ''}> Comandas</label>
        <button type="button" data-act="save">Guardar</button>
        <p aria-live="polite">${esc(message)}</p></section>`;
    };
    const say = text => { message = text; render(); };
    const save = async (printers, done) => {
      const autoPrint = field('autoPrint').checked, kitchenAuto = field('kitchenAuto').checked;
      config = await call('/v1/config', 'PUT', {...config, printers, autoPrint, kitchenAuto,
        mode: autoPrint || kitchenAuto ? 'phone' : 'computer', businessId: a27AndroidCurrent().businessId});
      status = await call('/v1/status');
      say(done);
    };
    const actions = {
      add: () => {
        const network = field('kind').value === 'network', target = network ? field('ip').value.trim() : field('device').value;
        return save([...config.printers, {id: Date.now().toString(36), kind: network ? 'network' : 'bluetooth', target,
          name: network ? target : field('device').selectedOptions[0]?.text, port: +field('port').value || 9100,
          width: +field('width').value, copies: +field('copies').value, roles: ['ticket', 'kitchen'].filter(r => field(r).checked),
          stations: [...host.querySelectorAll('[name=station]:checked')].map(input => input.value)}], 'Impresora agregada.');
      },
      remove: i => save(config.printers.filter((p, j) => j !== i), 'Impresora quitada.'),
      save: () => save(config.printers, 'Cambios guardados.'),
      test: async i => { await call('/v1/test', 'POST', {printer: config.printers[i]}); say('Prueba enviada.'); },
      retry: async () => { await a27NativeCall('printerRetry'); status = await call('/v1/status'); say('Reintentando…'); }
    };
    host.onclick = async event => {
      const button = event.target.closest('[data-act]');
      if (!button) return;
      try { await actions[button.dataset.act](+button.dataset.i); } catch (error) { say(error.message); }
    };
    try {
      [status, config] = await Promise.all([call('/v1/status'), call('/v1/config')]);
      paired = (await call('/v1/system')).bluetooth;
    } catch (error) {
      message = error.message;
    }
    render();
  };
})();

// Injected at page start and finish, so it must be safe to run twice.
(function () {
  if (window.__dfMapGuard) return;
  window.__dfMapGuard = true;
  // Links leaving the map page open nowhere inside the app.
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[target="_blank"]') : null;
    if (a) e.preventDefault();
  }, true);
})();

/* Article page script: marks the document once it is ready. */
document.addEventListener('DOMContentLoaded', function () {
    document.documentElement.className += ' js-ready';
});

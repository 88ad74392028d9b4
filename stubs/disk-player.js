// 占位：代替 PC-98 / PC-88 模拟器（没有包仓库提供），不运行游戏，只用 fetch 载入磁盘并显示载入的内容
window.playDisk = function (element, url) {
  var name = decodeURIComponent(url.split('/').pop());
  element.textContent = '载入中：' + name;
  fetch(url).then(function (response) {
    // GamePathHandler 对缺失的文件回答 text/plain 的 "not found: …"
    if (/^text\/plain/.test(response.headers.get('Content-Type'))) return response.text();
    return response.arrayBuffer().then(function (disk) { return name + '：' + disk.byteLength + ' 字节'; });
  }).then(function (text) {
    element.textContent = text;
  }, function (e) {
    element.textContent = '载入失败：' + e;
  });
};

/*
 * Table sorting for the test suite report.
 *
 * Every table with the class "sortable" gets a link in each cell of its first
 * row. Clicking a link sorts the other rows by that column; clicking it again
 * reverses the order. The arrow images arrownone.png, arrowdown.png
 * (ascending) and arrowup.png (descending) next to the page show the order.
 */
(function () {
	var NUMBER = /^-?\d+(\.\d*)?$/;

	function trim(s) {
		return s.replace(/^\s+|\s+$/g, "");
	}

	// The text of a cell, or the name of its image if it holds no text.
	function cellKey(cell) {
		var text = trim(cell.textContent || cell.innerText || "");
		if (text === "") {
			var img = cell.getElementsByTagName("img")[0];
			if (img) {
				text = img.getAttribute("src") || "";
			}
		}
		return text;
	}

	function compareKeys(a, b) {
		if (NUMBER.test(a) && NUMBER.test(b)) {
			return parseFloat(a) - parseFloat(b);
		}
		a = a.toLowerCase();
		b = b.toLowerCase();
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	// Set the even/odd class of the rows after a sort.
	function stripe(rows) {
		for (var i = 0; i < rows.length; i++) {
			var cls = trim((" " + rows[i].className + " ").replace(/ (even|odd) /g, " "));
			rows[i].className = trim(cls + " " + (i % 2 === 0 ? "even" : "odd"));
		}
	}

	function sortTable(table, column, link) {
		var ascending = link.getAttribute("data-order") !== "ascending";
		var rows = [];
		for (var i = 1; i < table.rows.length; i++) {
			rows.push({row: table.rows[i], key: cellKey(table.rows[i].cells[column]), index: i});
		}
		rows.sort(function (a, b) {
			var c = compareKeys(a.key, b.key);
			if (c === 0) {
				c = a.index - b.index;
			}
			else if (!ascending) {
				c = -c;
			}
			return c;
		});
		var sorted = [];
		for (i = 0; i < rows.length; i++) {
			rows[i].row.parentNode.appendChild(rows[i].row);
			sorted.push(rows[i].row);
		}
		stripe(sorted);

		var links = table.rows[0].getElementsByTagName("a");
		for (i = 0; i < links.length; i++) {
			links[i].removeAttribute("data-order");
			links[i].getElementsByTagName("img")[0].src = "arrownone.png";
		}
		link.setAttribute("data-order", ascending ? "ascending" : "descending");
		link.getElementsByTagName("img")[0].src = ascending ? "arrowdown.png" : "arrowup.png";
	}

	function makeSortable(table) {
		if (table.rows.length === 0) {
			return;
		}
		var cells = table.rows[0].cells;
		for (var i = 0; i < cells.length; i++) {
			var link = document.createElement("a");
			link.href = "#";
			link.className = "sortheader";
			while (cells[i].firstChild) {
				link.appendChild(cells[i].firstChild);
			}
			var arrow = document.createElement("img");
			arrow.src = "arrownone.png";
			arrow.alt = "";
			link.appendChild(document.createTextNode(" "));
			link.appendChild(arrow);
			cells[i].appendChild(link);
			link.onclick = (function (column, a) {
				return function () {
					sortTable(table, column, a);
					return false;
				};
			})(i, link);
		}
	}

	function init() {
		var tables = document.getElementsByTagName("table");
		for (var i = 0; i < tables.length; i++) {
			if ((" " + tables[i].className + " ").indexOf(" sortable ") > -1) {
				makeSortable(tables[i]);
			}
		}
	}

	if (window.addEventListener) {
		window.addEventListener("load", init, false);
	}
	else if (window.attachEvent) {
		window.attachEvent("onload", init);
	}
})();

/*
 * Draws the menu tree of the page that MenuTree writes: each item a link to its URL in its target
 * frame with its icon; a submenu opens and closes on a click.
 */
var width = 200;
var extentableIcon = null;
var extentedIcon = null;
var terminatorIcon = null;
var blankIcon = null;

function Menu()
{
    this.items = [];
}

Menu.prototype.addItem = function (item)
{
    this.items.push(item);
};

function MenuItem(title, url, target, icon)
{
    this.title = title;
    this.url = url;
    this.target = target;
    this.icon = icon;
    this.submenu = null;
}

MenuItem.prototype.makeSubmenu = function (menu)
{
    this.submenu = menu;
};

function menuIcon(src)
{
    var img = document.createElement("img");
    if (src)
        img.src = src;
    img.width = 16;
    img.height = 16;
    img.style.verticalAlign = "middle";
    return img;
}

function drawMenu(menu, depth)
{
    var list = document.createElement("div");
    for (var i = 0; i < menu.items.length; i++)
    {
        var item = menu.items[i];
        var row = document.createElement("div");
        row.style.whiteSpace = "nowrap";
        for (var d = 0; d < depth; d++)
            row.appendChild(menuIcon(blankIcon));
        list.appendChild(row);
        if (item.submenu)
        {
            var toggle = menuIcon(extentableIcon);
            var sub = drawMenu(item.submenu, depth + 1);
            sub.style.display = "none";
            var title = document.createElement("a");
            title.href = "#";
            title.appendChild(document.createTextNode(item.title));
            title.onclick = (function (toggle, sub)
            {
                return function ()
                {
                    var open = sub.style.display == "none";
                    sub.style.display = open ? "" : "none";
                    var icon = open ? extentedIcon : extentableIcon;
                    if (icon)
                        toggle.src = icon;
                    return false;
                };
            })(toggle, sub);
            toggle.onclick = title.onclick;
            row.appendChild(toggle);
            row.appendChild(title);
            list.appendChild(sub);
        }
        else
        {
            row.appendChild(menuIcon(terminatorIcon));
            if (item.icon)
                row.appendChild(menuIcon(item.icon));
            var link = document.createElement("a");
            if (item.url)
                link.href = item.url;
            if (item.target)
                link.target = item.target;
            link.appendChild(document.createTextNode(item.title));
            row.appendChild(link);
        }
    }
    return list;
}

function displayMenu(menu)
{
    var tree = drawMenu(menu, 0);
    tree.style.width = width + "px";
    document.body.appendChild(tree);
}

/*
 * Builds a MenuTree from an inline menu document and a request for product Demo through alias tmi,
 * then renders it. It checks the script the tree writes: the script include and the width, icon
 * and file links rewritten to ccgi File= URLs, and pages to Page= URLs. It also checks that a
 * MenuURL is kept as given and that nested submenus are attached to their parent items.
 */
package com.minezo.commoncgi;

import static org.junit.Assert.assertTrue;

import com.minezo.commoncgi.xml.XDocument;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class MenuTreeTest
{
    @Test
    public void writesItemsSubmenusAndLinks() throws Exception
    {
        String xml = "<Menu Title='Demo' Width='180' ExtentableIconFile='icons/plus.gif' ExtentedIconFile='icons/minus.gif'"
                + " TerminatorIconFile='icons/leaf.gif' BlankIconFile='icons/blank.gif'>"
                + "<MenuItem MenuTitle='Home' MenuPage='file:index.xhtml' IconFile='icons/home.gif'/>"
                + "<SubMenu MenuTitle='More'>"
                + "<MenuItem MenuTitle='Read me' MenuFile='public/readme.txt'/>"
                + "<SubMenu MenuTitle='Out'><MenuItem MenuTitle='Site' MenuURL='http://localhost/site'/></SubMenu>"
                + "</SubMenu></Menu>";
        // The request's ApHost and CGIAlias come back in every generated ccgi link.
        MenuTree tree = new MenuTree(new XDocument(new StringReader(xml)),
                TestRequest.get("ApHost=Demo&CGIAlias=tmi&Page=file%3Amenu.xhtml"));
        StringWriter out = new StringWriter();
        tree.outputHtml(new PrintWriter(out, true));
        String html = out.toString();

        assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"/commoncgi/scripts/menucode.js\">"));
        assertTrue(html, html.contains("width = 180;"));
        // File= paths stay unencoded while the Page= value is URL-encoded, with file: becoming
        // file%3A.
        assertTrue(html, html.contains("extentableIcon = \"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&File=icons/plus.gif\";"));
        assertTrue(html, html.contains("menu.addItem(new MenuItem(\"Home\",\"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&Page=file%3Aindex.xhtml\",\"content\",\"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&File=icons/home.gif\"));"));
        // The submenu at top-level position 2 is expected as v2, and the one inside it as v202.
        // Each is attached by makeSubmenu to its parent's item at index 1, the second item.
        assertTrue(html, html.contains("v2 = new Menu();"));
        assertTrue(html, html.contains("v2.addItem(new MenuItem(\"Read me\",\"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&File=public/readme.txt\",\"content\"));"));
        assertTrue(html, html.contains("v202 = new Menu();"));
        assertTrue(html, html.contains("v202.addItem(new MenuItem(\"Site\",\"http://localhost/site\",\"content\"));"));
        assertTrue(html, html.contains("v2.items[1].makeSubmenu(v202);"));
        assertTrue(html, html.contains("menu.items[1].makeSubmenu(v2);"));
        assertTrue(html, html.contains("<body onLoad=\"displayMenu(menu)\">"));
    }
}

package rus.sketchpad.global;

import org.jdom.Element;

class ExclusiveGroupRenamer {
    /**
     * Recursively replaces the obsolete ExclusiveSpecialGroup class name
     * with ExclusiveFrontableGroup in the element tree.
     *
     * @param element element to analyze
     */
    public void renameExclusiveGroups(Element element) {
        // Once a class element matches, its children are not searched.
        if (element.getName().equals("class") &&
            element.getTextTrim().equals("org.valtenix.command.ExclusiveSpecialGroup"))
        {
            element.setText("org.valtenix.command.ExclusiveFrontableGroup");
        } else
        {
            for (Object child : element.getChildren())
                if (child instanceof Element)
                    renameExclusiveGroups((Element) child);
        }
    }
}

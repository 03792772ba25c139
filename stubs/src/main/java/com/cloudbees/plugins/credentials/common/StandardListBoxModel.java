/* Stand-in for the Jenkins credentials plugin, which Maven Central does not serve: only what the plugin calls. */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.Item;
import hudson.util.ListBoxModel;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** The options of a credentials select field. */
public class StandardListBoxModel extends ListBoxModel {
    private static final long serialVersionUID = 1L;

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Adds the credentials of the type that the given user may see from the item. */
    public StandardListBoxModel includeAs(Object authentication, Item item, Class<? extends StringCredentials> type) {
        for (StringCredentials c : CredentialsProvider.lookupCredentialsInItem(type, item, authentication, null)) {
            add(c.getId(), c.getId());
        }
        return this;
    }

    /** Keeps the value the form sent even when it is not among the options. */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (value != null && !value.isEmpty() && stream().noneMatch(o -> o.value.equals(value))) {
            add(value, value);
        }
        return this;
    }
}

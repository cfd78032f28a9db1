/*
 * Describes a form field's label, required flag, help text and error text. Every Component is
 * copied when the record is built and again on each read. required, help and error return modified
 * copies, so an instance never changes after creation.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiFormFieldSpec(
        Component label,
        boolean required,
        Component help,
        Component error) {

    public UiFormFieldSpec {
        label = Objects.requireNonNull(label, "label").copy();
        help = Objects.requireNonNull(help, "help").copy();
        error = Objects.requireNonNull(error, "error").copy();
    }

    /**
     * Help and error start as empty components rather than null, because the constructor rejects
     * null for both.
     */
    public static UiFormFieldSpec of(Component label) {
        return new UiFormFieldSpec(
                label,
                false,
                Component.empty(),
                Component.empty());
    }

    public static UiFormFieldSpec of(String label) {
        return of(Component.literal(label));
    }

    public UiFormFieldSpec required(boolean value) {
        return new UiFormFieldSpec(label, value, help, error);
    }

    /**
     * Builds a new record, so the passed component is copied by the constructor and a null value
     * fails there.
     */
    public UiFormFieldSpec help(Component value) {
        return new UiFormFieldSpec(label, required, value, error);
    }

    public UiFormFieldSpec error(Component value) {
        return new UiFormFieldSpec(label, required, help, value);
    }

    @Override
    public Component label() {
        return label.copy();
    }

    @Override
    public Component help() {
        return help.copy();
    }

    @Override
    public Component error() {
        return error.copy();
    }
}

/*
 * Choices for saving a record that already exists: throw, update or skip.
 */
package by.obtevan.gifstory.dao;

enum SavingStrategy {
    THROW_IF_EXIST, UPDATE_IF_EXIST, SKIP_IF_EXIST
}

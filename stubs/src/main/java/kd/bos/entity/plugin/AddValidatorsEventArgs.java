// Stand-in for the platform's event where an operation plugin adds its validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();
    private final ExtendedDataEntity[] dataEntities;

    public AddValidatorsEventArgs(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
}

/*
 * Builds the synchronous SQS client. endpointProvider records the provider in the inherited
 * clientConfiguration, and buildClient validates the base class's sync configuration before
 * wrapping it in a DefaultSqsClient.
 */
package software.amazon.awssdk.services.sqs;

import software.amazon.awssdk.annotations.SdkInternalApi;
import software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import software.amazon.awssdk.core.client.config.SdkClientOption;
import software.amazon.awssdk.services.sqs.endpoints.SqsEndpointProvider;

@SdkInternalApi
final class DefaultSqsClientBuilder extends DefaultSqsBaseClientBuilder<SqsClientBuilder, SqsClient>
    implements SqsClientBuilder {
  /**
   * Returns this concrete builder so calls can be chained.
   */
  @Override
  public DefaultSqsClientBuilder endpointProvider(SqsEndpointProvider endpointProvider) {
    clientConfiguration.option(SdkClientOption.ENDPOINT_PROVIDER, endpointProvider);
    return this;
  }

  @Override
  protected final SqsClient buildClient() {
    SdkClientConfiguration clientConfiguration = super.syncClientConfiguration();
    validateClientOptions(clientConfiguration);
    SqsClient client = new DefaultSqsClient(clientConfiguration);
    return client;
  }
}
